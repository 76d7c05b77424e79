/*
 * Pushes each micro-batch of a Spark DStream of MongoDocument values into MongoDB. The public
 * write registers a per-RDD handler that tags every record with a WriteConfig built from its own
 * database and collection names. Each partition then opens one connector, cuts its records into
 * chunks of the configured batch count, groups each chunk by target and writes documents one at a
 * time. A failed document is logged and skipped, and the rest of the batch carries on.
 */
package com.obnevan.spark.mongo

import com.mongodb.client.MongoCollection
import com.mongodb.client.model.{ReplaceOptions, UpdateOptions}
import com.mongodb.spark.MongoConnector
import com.mongodb.spark.config.WriteConfig
import org.apache.spark.rdd.RDD
import org.apache.spark.streaming.dstream.DStream
import org.bson.Document
import org.slf4j.LoggerFactory

@SerialVersionUID(1L)
trait MongoStreamWriter extends Serializable {

  def write(dStream: DStream[MongoDocument],
            env: MongoEnvConfig,
            writeCfg: MongoWriteConfig = MongoWriteConfig()): Unit = {
    dStream.foreachRDD(write(env, writeCfg) _)
  }

  private def write(env: MongoEnvConfig,
                    writeCfg: MongoWriteConfig)
                   (mongoRDD: RDD[MongoDocument]): Unit = {
    // Empty micro-batches skip the mapping and partition write entirely.
    if (!mongoRDD.isEmpty) {
      val mongoKV = mongoRDD.map { mongoDoc =>
        val writeConfig = new WriteConfig(mongoDoc.dbName, mongoDoc.collectionName, Some(env.mongoConnectionString))
        (writeConfig, mongoDoc)
      }
      mongoKV.foreachPartition(writePartition(env, writeCfg) _)
    }
  }

  // Writes the partition in batches, each batch split by target collection
  private def writePartition(env: MongoEnvConfig,
                             writeCfg: MongoWriteConfig)
                            (partition: Iterator[(WriteConfig, MongoDocument)]): Unit = {
    val mongoConnector = MongoConnector(Map("uri" -> env.mongoConnectionString))
    // Iterator.grouped rejects a size below 1. With a count of 100, 250 records become chunks of
    // 100, 100 and 50.
    partition.grouped(writeCfg.mongoWriteBatchCount).foreach { batch =>
      // Grouping by target reorders the records, so order is kept only within one collection of a
      // chunk.
      batch.groupBy(_._1).foreach { collectionBatch =>
        mongoConnector.withCollectionDo(collectionBatch._1, { mongoCollection: MongoCollection[Document] =>
          collectionBatch._2.map(_._2).toList.foreach(writeDocument(mongoCollection, writeCfg.mongoOverwrite) _)
        })
      }
    }
  }

  private def writeDocument(mongoCollection: MongoCollection[Document], overwrite: Boolean)
                           (mongoDocument: MongoDocument): Unit = {
    try {
      mongoDocument.criteria match {
        // Criteria with overwrite replaces the whole matched document. Criteria alone runs
        // updateOne, whose document must hold update operators. With no criteria the document is
        // inserted and its upsert flag is unused.
        case Some(criteria) if overwrite =>
          mongoCollection.replaceOne(criteria, mongoDocument.document, new ReplaceOptions().upsert(mongoDocument.upsert))
        case Some(criteria) =>
          val updateOptions = new UpdateOptions().upsert(mongoDocument.upsert)
          mongoCollection.updateOne(criteria, mongoDocument.document, updateOptions)
        case None => mongoCollection.insertOne(mongoDocument.document)
      }
    } catch {
      // Only the message is logged, so the document is dropped without a retry.
      case e: Exception =>
        logger.error(s"Failed to write record $mongoDocument: ${e.getMessage}")
    }
  }

  private val logger = LoggerFactory.getLogger(getClass)
}
