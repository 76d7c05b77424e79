/*
 * Builds a MongoWriteConfig holding a write batch size and an overwrite flag, either from
 * command-line arguments through a scopt parser or from a map of untyped values. Both paths start
 * from the case class defaults (100 and false) and replace only the settings that are present.
 */
package com.obnevan.spark.mongo

import scopt.OptionParser

case class MongoWriteConfig(mongoWriteBatchCount: Int = 100, mongoOverwrite: Boolean = false)

object MongoWriteConfig {

  val MONGO_WRITE_BATCH_COUNT = "mongoWriteBatchCount"
  val MONGO_OVERWRITE = "mongoOverwrite"

  def apply(application: String, version: String, args: Array[String]): MongoWriteConfig = {
    val configParser = newParser(application, version, args)
    configParser.parse(args, MongoWriteConfig()) match {
      case Some(config) => config
      // A parse failure prints usage as an error and ends the process with status 1.
      case None =>
        configParser.showUsageAsError
        sys.exit(1)
    }
  }

  def apply(configMap: Map[String, Any]): MongoWriteConfig = {
    val config = MongoWriteConfig()
    // The map must hold the batch count as a Double, so 250.0 becomes 250.
    config.copy(
      mongoOverwrite = configMap.getOrElse(MONGO_OVERWRITE, config.mongoOverwrite).asInstanceOf[Boolean]
    ).copy(
      mongoWriteBatchCount = configMap.getOrElse(MONGO_WRITE_BATCH_COUNT, config.mongoWriteBatchCount.toDouble).asInstanceOf[Double].toInt
    )
  }

  private def newParser(application: String, version: String, args: Array[String]) = {
    // Unknown arguments don't fail parsing, so args can carry other options.
    new OptionParser[MongoWriteConfig](application) {
      // to ignore unknown parameters
      override def errorOnUnknownArgument = false

      head(application)
      opt[Int](MONGO_WRITE_BATCH_COUNT)
        .optional()
        .valueName("<MongoDB write batch count>")
        .action((arg, config) => config.copy(mongoWriteBatchCount = arg))
        .text("Number of records to batch in a single write to Mongo")
      opt[Boolean](MONGO_OVERWRITE)
        .optional()
        .valueName("<overwrite existing data>")
        .action((arg, config) => config.copy(mongoOverwrite = arg))
        .text("true, if existing data should be overwritten ")
    }
  }
}
