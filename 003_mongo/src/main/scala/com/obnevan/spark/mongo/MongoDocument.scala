/*
 * Names one BSON document's target database and collection, with optional match criteria and an
 * upsert flag.
 */
package com.obnevan.spark.mongo

import org.bson.Document

case class MongoDocument(dbName: String, collectionName: String, document: Document,
                         criteria: Option[Document] = None, upsert: Boolean = false)

object MongoDocument {

  /**
   * Sets upsert to true, unlike the constructor's false default.
   */
  def apply(dbName: String, collectionName: String, document: Document): MongoDocument =
    MongoDocument(dbName, collectionName, document, None, upsert = true)
}
