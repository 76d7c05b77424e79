/*
 * Turns command-line arguments into Kafka connection settings with scopt, starting from the case
 * class defaults and replacing a field only when its option is given. The companion's apply builds
 * the parser, runs it, and ends the process when parsing fails.
 */
package com.obnevan.spark.kafka

import scopt.OptionParser

case class KafkaEnvConfig(kafkaBootstrapServers: String = "localhost:9092",
                          kafkaConsumerGroupIdPrefix: String = "default_consumer",
                          kafkaAutoOffsetReset: String = "latest")

object KafkaEnvConfig {

  def apply(application: String, version: String, args: Array[String]): KafkaEnvConfig = {
    val configParser = newParser(application, version, args)
    configParser.parse(args, KafkaEnvConfig()) match {
      case Some(config) => config
      case None =>
        // Usage goes to standard error, then sys.exit(1) stops the process; it never returns, so
        // the match still yields a KafkaEnvConfig.
        configParser.showUsageAsError
        sys.exit(1)
    }
  }

  private def newParser(appName: String, version: String, args: Array[String]) =
    new OptionParser[KafkaEnvConfig](appName) {
      // Returning false lets parsing succeed when the arguments include options this parser
      // doesn't define.
      override def errorOnUnknownArgument: Boolean = {
        false
      }

      head(appName)
      // scopt adds the "--" prefix, so "--kafkaBootstrapServers a:9092,b:9092" replaces the
      // default field through copy.
      opt[String](KAFKA_BOOTSTRAP_SERVERS)
        .optional
        .valueName("<kafka bootstrap servers>")
        .action((arg, config) => config.copy(kafkaBootstrapServers = arg))
        .text("Kafka bootstrap servers. A comma separated list, defaults to localhost:9092")
      opt[String](KAFKA_CONSUMER_GROUP_ID_PREFIX)
        .optional
        .valueName("<kafka consumer group>")
        .action((arg, config) => config.copy(kafkaConsumerGroupIdPrefix = arg))
        .text("Kafka consumer group ID. Optional, defaults to default_consumer_{topic_name}.")
      opt[String](KAFKA_OFFSET_RESET)
        .optional
        .valueName("<kafka offset reset>")
        .action((arg, config) => config.copy(kafkaAutoOffsetReset = arg))
        .text("Defaults to latest")
    }

  /**
   * newParser reads these names only once the object is initialized, so declaring them below the
   * parser works.
   */
  val KAFKA_BOOTSTRAP_SERVERS = "kafkaBootstrapServers"
  val KAFKA_CONSUMER_GROUP_ID_PREFIX = "kafkaConsumerGroupIdPrefix"
  val KAFKA_OFFSET_RESET = "kafkaAutoOffsetReset"
}
