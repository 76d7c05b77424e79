/*
 * Runs KafkaStreamReader and KafkaStreamWriter against one embedded broker shared by the whole
 * class. The tests cover reading values and keys, committing offsets, writing records, and
 * releasing the producer when a partition fails. Each test builds its own local StreamingContext
 * with 200 ms batches, starts it, waits for an effect outside Spark, and stops it together with
 * its SparkContext.
 */
package com.obnevan.spark.kafka

import java.util.concurrent.ConcurrentLinkedQueue

import io.github.embeddedkafka.{EmbeddedK, EmbeddedKafka, EmbeddedKafkaConfig}
import org.apache.kafka.clients.admin.AdminClient
import org.apache.kafka.clients.producer.ProducerRecord
import org.apache.kafka.common.TopicPartition
import org.apache.spark.SparkConf
import org.apache.spark.streaming.{Milliseconds, StreamingContext}
import org.junit.Assert.{assertEquals, assertThrows}
import org.junit.{AfterClass, BeforeClass, Test}

import scala.collection.JavaConverters._
import scala.collection.mutable
import scala.concurrent.duration._

object KafkaJobReader extends KafkaStreamReader

object KafkaJobWriter extends KafkaStreamWriter

object KafkaStreamTest {
  private var kafka: EmbeddedK = _

  @BeforeClass
  def startBroker(): Unit = kafka = EmbeddedKafka.start()(EmbeddedKafkaConfig(kafkaPort = 0, zooKeeperPort = 0))

  @AfterClass
  def stopBroker(): Unit = EmbeddedKafka.stop()
}

class KafkaStreamTest {
  private implicit def config: EmbeddedKafkaConfig = KafkaStreamTest.kafka.config
  private def env = KafkaEnvConfig(s"localhost:${config.kafkaPort}", "test", "earliest")
  private def newContext() = new StreamingContext(new SparkConf().setMaster("local[2]").setAppName("kafka"), Milliseconds(200))

  @Test
  def readsValuesAndKeysAndCommitsOffsets(): Unit = {
    // The empty middle message sits at offset 1, and the assertions show that valueStream and
    // tupleStream both leave it out.
    Seq("one", "", "two").foreach(EmbeddedKafka.publishStringMessageToKafka("in", _))
    val context = newContext()
    val stream = KafkaJobReader.createInputStream(context, env, "in")
    // The right side is evaluated once per name, so values and keys are two separate queues.
    val values, keys = new ConcurrentLinkedQueue[String]()
    KafkaJobReader.valueStream(stream).foreachRDD(rdd => values.addAll(rdd.collect().toSeq.asJava))
    KafkaJobReader.tupleStream(stream).foreachRDD(rdd => keys.addAll(rdd.keys.collect().toSeq.asJava))
    KafkaJobReader.commitOffsets(stream)
    context.start()
    val admin = AdminClient.create(Map[String, AnyRef]("bootstrap.servers" -> env.kafkaBootstrapServers).asJava)
    // Group "test_in" is the "test" prefix joined to the topic, as the reader used it; offset 3 is
    // the next one after the three published messages.
    def committed = admin.listConsumerGroupOffsets("test_in").partitionsToOffsetAndMetadata().get().asScala
      .get(new TopicPartition("in", 0)).map(_.offset())
    val deadline = System.currentTimeMillis() + 60000
    while (!committed.contains(3L) && System.currentTimeMillis() < deadline) Thread.sleep(200)
    context.stop(stopSparkContext = true, stopGracefully = false)
    assertEquals(List("one", "two"), values.asScala.toList)
    // Keys are topic, partition and offset joined by underscores, here for offsets 0 and 2.
    assertEquals(List("in_0_0", "in_0_2"), keys.asScala.toList)
    assertEquals(Some(3L), committed)
    admin.close()
  }

  @Test
  def writesProducerRecords(): Unit = {
    val context = newContext()
    val records = context.sparkContext.parallelize(Seq("x", "y")).map(new ProducerRecord[String, String]("out", _))
    KafkaJobWriter.write(context.queueStream(mutable.Queue(records)), env)
    context.start()
    val written = EmbeddedKafka.consumeNumberStringMessagesFrom("out", 2, timeout = 60.seconds)
    context.stop(stopSparkContext = true, stopGracefully = false)
    // Sorted because the order of arrival from the two parallelized slices is not fixed.
    assertEquals(List("x", "y"), written.sorted)
  }

  @Test
  def closesProducerWhenPartitionFails(): Unit = {
    val context = newContext()
    val records = context.sparkContext.parallelize(Seq("x")).map[ProducerRecord[String, String]](_ => sys.error("upstream"))
    KafkaJobWriter.write(context.queueStream(mutable.Queue(records)), env)
    context.start()
    // The map throws in every partition, so the job fails and the wait rethrows that error instead
    // of timing out.
    assertThrows(classOf[Exception], () => context.awaitTerminationOrTimeout(60000))
    context.stop(stopSparkContext = true, stopGracefully = false)
    // Any thread still named with the producer prefix would mean a producer was left open after
    // the failure.
    assertEquals(Nil, Thread.getAllStackTraces.keySet.asScala.map(_.getName).filter(_.startsWith("kafka-producer")).toList)
  }
}
