/*
 * Checks that MongoEnvConfig and MongoWriteConfig fall back to their defaults when given nothing.
 * It also checks that they read values both from flag pairs, ignoring unknown flags, and from a
 * map of options.
 */
package com.obnevan.spark.mongo

import org.junit.Assert.assertEquals
import org.junit.Test

class MongoConfigTest {

  @Test
  def optionsFromArgs(): Unit = {
    assertEquals(MongoEnvConfig("mongodb://localhost/"), MongoEnvConfig("app", "1", Array[String]()))
    assertEquals(MongoWriteConfig(100, mongoOverwrite = false), MongoWriteConfig("app", "1", Array[String]()))
    val args = Array("--mongoConnectionString", "mongodb://host:1/", "--unknown", "x", "--mongoWriteBatchCount", "5",
      "--mongoOverwrite", "true")
    assertEquals(MongoEnvConfig("mongodb://host:1/"), MongoEnvConfig("app", "1", args))
    assertEquals(MongoWriteConfig(5, mongoOverwrite = true), MongoWriteConfig("app", "1", args))
  }

  @Test
  def optionsFromMap(): Unit = {
    assertEquals(MongoEnvConfig("mongodb://localhost/"), MongoEnvConfig(Map[String, Any]()))
    assertEquals(MongoWriteConfig(100, mongoOverwrite = false), MongoWriteConfig(Map[String, Any]()))
    assertEquals(MongoEnvConfig("mongodb://host:1/"), MongoEnvConfig(Map[String, Any]("mongoConnectionString" -> "mongodb://host:1/")))
    assertEquals(MongoWriteConfig(250, mongoOverwrite = true),
      MongoWriteConfig(Map[String, Any]("mongoWriteBatchCount" -> 250.9, "mongoOverwrite" -> true)))
  }
}
