/*
 * Checks KafkaEnvConfig's defaults when no arguments are given, and that flag pairs set the
 * bootstrap servers, group prefix and offset reset while an unknown flag is skipped.
 */
package com.obnevan.spark.kafka

import org.junit.Assert.assertEquals
import org.junit.Test

class KafkaEnvConfigTest {

  @Test
  def optionsFromArgs(): Unit = {
    assertEquals(KafkaEnvConfig("localhost:9092", "default_consumer", "latest"), KafkaEnvConfig("app", "1", Array[String]()))
    val args = Array("--kafkaBootstrapServers", "host:1", "--unknown", "x", "--kafkaConsumerGroupIdPrefix", "group",
      "--kafkaAutoOffsetReset", "earliest")
    assertEquals(KafkaEnvConfig("host:1", "group", "earliest"), KafkaEnvConfig("app", "1", args))
  }
}
