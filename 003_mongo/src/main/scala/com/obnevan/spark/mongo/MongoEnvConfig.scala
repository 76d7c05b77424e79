/*
 * Builds the MongoDB connection setting from command-line arguments parsed with scopt, or from a
 * key-value map, and falls back to the local default string when none is given.
 */
package com.obnevan.spark.mongo

case class MongoEnvConfig(mongoConnectionString: String = "mongodb://localhost/")

object MongoEnvConfig {

  val MONGO_CONNECTION_STRING = "mongoConnectionString"

  def apply(application: String, version: String, args: Array[String]): MongoEnvConfig = {
    val configParser = newParser(application, version, args)
    configParser.parse(args, MongoEnvConfig()) match {
      case Some(config) => config
      case None =>
        // arguments are bad, error message will have been displayed, exiting the application
        configParser.showUsageAsError
        sys.exit(1)
    }
  }

  /**
   * A missing key keeps the default; a present value that is not a String throws
   * ClassCastException at the cast.
   */
  def apply(configMap: Map[String, Any]): MongoEnvConfig = {
    val config = MongoEnvConfig()
    config.copy(mongoConnectionString = configMap.getOrElse(MONGO_CONNECTION_STRING, config.mongoConnectionString).asInstanceOf[String])
  }

  private def newParser(application: String, version: String, args: Array[String]) = {
    new scopt.OptionParser[MongoEnvConfig](application) {
      // Unknown arguments do not fail the parse, so arguments meant for other settings can share
      // the same array.
      override def errorOnUnknownArgument: Boolean = false

      head(application)

      opt[String](MONGO_CONNECTION_STRING).optional().valueName("<MongoDB connection string>")
        .action((arg, config) => config.copy(mongoConnectionString = arg))
        .text("MongoDB connection string is required")
    }
  }
}
