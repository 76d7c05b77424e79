/*
 * Writes MongoDocuments through MongoStreamWriter to an in-memory server and reads both
 * collections back, sorted by _id. The first stream mixes plain inserts, updates with and without
 * upsert, and one bad update, all in one partition so their order holds. A second stream replaces
 * a document with overwrite switched on.
 */
package com.obnevan.spark.mongo

import com.mongodb.client.MongoClients
import de.bwaldvogel.mongo.MongoServer
import de.bwaldvogel.mongo.backend.memory.MemoryBackend
import org.apache.spark.SparkConf
import org.apache.spark.streaming.{Milliseconds, StreamingContext}
import org.bson.Document
import org.bson.Document.parse
import org.junit.Assert.assertEquals
import org.junit.Test

import scala.collection.JavaConverters._
import scala.collection.mutable

object MongoJobWriter extends MongoStreamWriter

class MongoStreamWriterTest {

  @Test
  def writesDocumentsByCollectionAndSkipsFailures(): Unit = {
    val server = new MongoServer(new MemoryBackend())
    // bind() with no address takes a free port, which the connection string then names.
    val env = MongoEnvConfig(s"mongodb://localhost:${server.bind().getPort}/")
    val client = MongoClients.create(env.mongoConnectionString)
    def read(name: String) = client.getDatabase("db").getCollection(name).find().sort(parse("{_id: 1}"))
      .into(new java.util.ArrayList[Document]()).asScala.toList
    // Both seeded documents carry w: 1, so the results show which writes keep other fields and
    // which replace the whole document.
    client.getDatabase("db").getCollection("b").insertMany(List(parse("{_id: 10, v: 'old', w: 1}"),
      parse("{_id: 11, v: 'old', w: 1}")).asJava)

    val context = new StreamingContext(new SparkConf().setMaster("local[2]").setAppName("mongo"), Milliseconds(200))
    def stream(documents: MongoDocument*) =
      context.queueStream(mutable.Queue(context.sparkContext.parallelize(documents, numSlices = 1)))
    // _id 3 is never created because its update has no upsert, and _id 4 is still written even
    // though the failing update comes before it.
    MongoJobWriter.write(stream(
      MongoDocument("db", "a", parse("{_id: 1, v: 'x'}")),
      MongoDocument("db", "b", parse("{$set: {v: 'new'}}"), Some(parse("{_id: 10}"))),
      MongoDocument("db", "a", parse("{$set: {v: 'u'}}"), Some(parse("{_id: 2}")), upsert = true),
      MongoDocument("db", "a", parse("{$set: {v: 'n'}}"), Some(parse("{_id: 3}"))),
      // An update document without operators fails and is skipped.
      MongoDocument("db", "b", parse("{v: 'bad'}"), Some(parse("{_id: 10}"))),
      MongoDocument("db", "a", parse("{_id: 4, v: 'y'}"))
    ), env, MongoWriteConfig(mongoWriteBatchCount = 2))
    // With overwrite on, the operator-free {v: 'r'} replaces _id 11 whole, so its w field is gone,
    // while _id 10 keeps w after its $set.
    MongoJobWriter.write(stream(MongoDocument("db", "b", parse("{v: 'r'}"), Some(parse("{_id: 11}")))), env,
      MongoWriteConfig(mongoOverwrite = true))
    context.start()

    val expected = List(parse("{_id: 1, v: 'x'}"), parse("{_id: 2, v: 'u'}"), parse("{_id: 4, v: 'y'}"),
      parse("{_id: 10, v: 'new', w: 1}"), parse("{_id: 11, v: 'r'}"))
    val deadline = System.currentTimeMillis() + 60000
    while (read("a") ++ read("b") != expected && System.currentTimeMillis() < deadline) Thread.sleep(200)
    context.stop(stopSparkContext = true, stopGracefully = false)
    assertEquals(expected, read("a") ++ read("b"))
    client.close()
    server.shutdownNow()
  }
}
