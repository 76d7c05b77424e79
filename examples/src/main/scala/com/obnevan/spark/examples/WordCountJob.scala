/*
 * Passes the three configs built from args into the executor as one tuple, which process casts
 * back, so the element order must match in both places. The pipeline turns each line into
 * non-empty lower-cased words. process then sends each word to Kafka and also as a counting upsert
 * to MongoDB.
 */
package com.obnevan.spark.examples

import com.obnevan.spark.data.SideInput
import com.obnevan.spark.kafka.{KafkaEnvConfig, KafkaStreamReader, KafkaStreamWriter}
import com.obnevan.spark.mongo.{MongoDocument, MongoEnvConfig, MongoStreamWriter, MongoWriteConfig}
import com.obnevan.spark.streams.{Pipeline, PipelineExecutor}
import org.apache.kafka.clients.producer.ProducerRecord
import org.apache.spark.SparkConf
import org.apache.spark.streaming.dstream.DStream
import org.apache.spark.streaming.{Seconds, StreamingContext}
import org.bson.Document

/**
 * Reads lines from the Kafka topic "lines", writes their lower-cased words to the topic "words" and
 * upserts a count per word into MongoDB's examples.word_counts. Runs until stopped.
 */
object WordCountJob extends Pipeline[String, String] with KafkaStreamReader with KafkaStreamWriter {

  val InputTopic = "lines"
  val OutputTopic = "words"
  val Database = "examples"
  val Collection = "word_counts"

  def main(args: Array[String]): Unit = {
    val streamCtx = (KafkaEnvConfig("word-count", "1.0", args), MongoEnvConfig("word-count", "1.0", args),
      MongoWriteConfig("word-count", "1.0", args))
    val context = new StreamingContext(new SparkConf().setMaster("local[*]").setAppName("word-count"), Seconds(1))
    context.sparkContext.setLogLevel("WARN")
    val input = createInputStream(context, streamCtx._1, InputTopic)
    PipelineExecutor(context, streamCtx, this, SideInput, valueStream(input))
    // Registered after the pipeline's outputs, so within each batch the offsets are committed
    // after those writes have run.
    commitOffsets(input)
    context.start()
    context.awaitTermination()
  }

  /**
   * A line with leading whitespace yields an empty first token: "  Hi there" gives "", "Hi" and
   * "there", and filter then drops the empty one.
   */
  override def parse(line: String): Array[String] = line.split("\\s+")

  override def filter(word: String): Boolean = word.nonEmpty

  override def normalize(word: String): Option[String] = Some(word.toLowerCase)

  override def process(context: StreamingContext, streamCtx: Any, sideInput: SideInput,
                       words: DStream[String]): DStream[String] = {
    val (kafkaEnv, mongoEnv, mongoWrite) = streamCtx.asInstanceOf[(KafkaEnvConfig, MongoEnvConfig, MongoWriteConfig)]
    // Both writes below read the words; cached, each batch is read from Kafka and parsed once.
    words.cache()
    write(words.map(new ProducerRecord[String, String](OutputTopic, _)), kafkaEnv)
    // Upsert with $inc keyed on the word as _id: the first "hi" creates {_id: "hi", count: 1}, and
    // each later "hi" adds 1.
    WordCountWriter.write(words.map(word => MongoDocument(Database, Collection,
      new Document("$inc", new Document("count", 1)), Some(new Document("_id", word)), upsert = true)), mongoEnv, mongoWrite)
    words
  }
}

object WordCountWriter extends MongoStreamWriter
