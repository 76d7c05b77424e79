/*
 * Checks that PipelineExecutor runs each line through WordPipeline's parse, filter and normalize
 * in that order, and drops any record whose step throws. It also checks that only the surviving
 * words reach process. WordPipeline throws on marker words and collects whatever reaches process
 * into a shared queue; the test feeds two queued batches and polls that queue.
 */
package com.obnevan.spark.streams

import java.util.concurrent.ConcurrentLinkedQueue

import com.obnevan.spark.data.SideInput
import org.apache.spark.SparkConf
import org.apache.spark.rdd.RDD
import org.apache.spark.streaming.dstream.DStream
import org.apache.spark.streaming.{Milliseconds, StreamingContext}
import org.junit.Assert.assertEquals
import org.junit.Test

import scala.collection.JavaConverters._
import scala.collection.mutable

object WordPipeline extends Pipeline[String, String] {
  /**
   * Held in an object, so it lives as long as the JVM; streaming threads add to it while the test
   * thread reads it, hence a concurrent queue.
   */
  val processed = new ConcurrentLinkedQueue[String]()

  override def parse(line: String): Array[String] =
    if (line == "parse!") throw new IllegalStateException(line) else line.split(" ")

  override def filter(word: String): Boolean =
    if (word == "filter!") throw new IllegalStateException(word) else word != "skip"

  override def normalize(word: String): Option[String] =
    if (word == "normalize!") throw new IllegalStateException(word) else if (word == "none") None else Some(word.toLowerCase)

  override def process(context: StreamingContext, streamCtx: Any, sideInput: SideInput,
                       dStream: DStream[String]): DStream[String] = {
    dStream.foreachRDD(rdd => processed.addAll(rdd.collect().toSeq.asJava))
    dStream
  }
}

class PipelineExecutorTest {

  @Test
  def dropsRecordsThatThrowOrAreRejected(): Unit = {
    val context = new StreamingContext(new SparkConf().setMaster("local[2]").setAppName("pipeline"), Milliseconds(200))
    val batches = mutable.Queue[RDD[String]](
      context.sparkContext.parallelize(Seq("A skip b", "parse!", "filter! C")),
      context.sparkContext.parallelize(Seq("none normalize! SKIP", "D")))
    // streamCtx is null because WordPipeline ignores it. Trace: "A skip b" gives a and b; "parse!"
    // is lost whole; from "filter! C" only c survives; "none" normalizes to None and "normalize!"
    // throws, so batch two yields only skip and d.
    PipelineExecutor(context, null, WordPipeline, SideInput, context.queueStream(batches))
    context.start()
    // "SKIP" passes the filter and is then lower-cased by normalize, so filter ran first.
    val expected = List("a", "b", "c", "skip", "d")
    val deadline = System.currentTimeMillis() + 60000
    // Polls for up to 60 seconds because batches arrive every 200 ms on other threads; the
    // assertion then reports whatever did arrive.
    while (WordPipeline.processed.size < expected.size && System.currentTimeMillis() < deadline) Thread.sleep(100)
    context.stop(stopSparkContext = true, stopGracefully = false)
    assertEquals(expected, WordPipeline.processed.asScala.toList)
  }
}
