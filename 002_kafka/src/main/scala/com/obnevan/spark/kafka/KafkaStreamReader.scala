/*
 * Builds Spark Streaming direct streams of string Kafka records for a comma-separated string or an
 * array of topics, with auto-commit off so offsets are committed explicitly. Callers create the
 * raw stream, derive value or keyed streams from it for processing, and pass that same raw stream
 * to commitOffsets.
 */
package com.obnevan.spark.kafka

import org.apache.kafka.clients.consumer.ConsumerRecord
import org.apache.kafka.common.serialization.StringDeserializer
import org.apache.spark.streaming.StreamingContext
import org.apache.spark.streaming.dstream.DStream
import org.apache.spark.streaming.kafka010.{CanCommitOffsets, ConsumerStrategies, HasOffsetRanges, KafkaUtils, LocationStrategies}

trait KafkaStreamReader {

  def createInputStream(context: StreamingContext, env: KafkaEnvConfig, topics: String):
  DStream[ConsumerRecord[String, String]] = {
    // Splits on commas without trimming, so spaces stay part of the topic names.
    createInputStream(context, env, topics.split(","))
  }

  def createInputStream(context: StreamingContext, env: KafkaEnvConfig, topics: Array[String]):
  DStream[ConsumerRecord[String, String]] = {
    // one consumer group per set of topics
    val uniqueGroupId = s"${env.kafkaConsumerGroupIdPrefix}_${topics.reduce(_ + "_" + _)}"
    val kafkaParams = Map[String, Object](
      "bootstrap.servers" -> env.kafkaBootstrapServers,
      "key.deserializer" -> classOf[StringDeserializer],
      "value.deserializer" -> classOf[StringDeserializer],
      "group.id" -> uniqueGroupId,
      "auto.offset.reset" -> env.kafkaAutoOffsetReset,
      "enable.auto.commit" -> java.lang.Boolean.FALSE
    )
    // note that there will be only one input stream for all the passed topics
    KafkaUtils.createDirectStream[String, String](
      context,
      LocationStrategies.PreferConsistent,
      ConsumerStrategies.Subscribe[String, String](topics, kafkaParams)
    )
  }

  def tupleStream(dStream: DStream[ConsumerRecord[String, String]]): DStream[(String, String)] = {
    dStream.map(record => {
      (s"${record.topic()}_${record.partition()}_${record.offset()}", record.value())
    }).filter(tuple => tuple._2 != null && !tuple._2.equals(""))
  }

  def valueStream(dStream: DStream[ConsumerRecord[String, String]]): DStream[String] = {
    dStream.map(record => record.value()).filter(value => value != null && !value.equals(""))
  }

  /**
   * Pass the stream returned by createInputStream itself; a mapped or filtered stream fails both
   * casts at runtime.
   */
  def commitOffsets(dStream: DStream[ConsumerRecord[String, String]]): Unit = {
    dStream.foreachRDD { eachRdd =>
      val offsetRanges = eachRdd.asInstanceOf[HasOffsetRanges].offsetRanges
      // Commits asynchronously, so the batch does not wait for the commit.
      dStream.asInstanceOf[CanCommitOffsets].commitAsync(offsetRanges)
    }
  }
}
