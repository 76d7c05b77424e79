package com.obnevan.spark.kafka

import org.apache.kafka.clients.producer.{KafkaProducer, ProducerRecord}
import org.apache.spark.streaming.dstream.DStream
import org.slf4j.LoggerFactory

import scala.collection.JavaConverters._
import scala.util.{Failure, Success, Try}

/**
  * A stream writer used to publish a [[DStream]] to a Kafka topic.
  */
@SerialVersionUID(1L)
trait KafkaStreamWriter extends Serializable {

  private val logger = LoggerFactory.getLogger(getClass)

  /**
    * Writes a [[DStream]] to kafka.
    *
    * @param dStream         stream to be written
    * @param config          environment configuration
    * @param keySerializer   key serializer, By default StringSerializer
    * @param valueSerializer value serializer, By default StringSerializer
    * @tparam K type of key
    * @tparam V type of value
    */
  def write[K, V](dStream: DStream[ProducerRecord[K, V]],
                  config: KafkaEnvConfig,
                  keySerializer: String = "org.apache.kafka.common.serialization.StringSerializer",
                  valueSerializer: String = "org.apache.kafka.common.serialization.StringSerializer"): Unit = {
    dStream.foreachRDD(rdd => {
      rdd.foreachPartition(partition => {
        val props = Map[String, Object](
          "bootstrap.servers" -> config.kafkaBootstrapServers,
          "value.serializer" -> valueSerializer,
          "key.serializer" -> keySerializer
        )
        // KafkaProducer is not serializable, so one is built inside each partition task on the
        // executor rather than on the driver, once per partition per batch.
        val producer: KafkaProducer[K, V] = new KafkaProducer(props.asJava)

        // A failing record is logged and skipped, and the loop goes on with the rest of the
        // partition.
        try partition.foreach { record =>
          Try {
            logger.debug("write : writing record {}", record.value())
            // Try catches only exceptions thrown by send itself; a failed delivery shows up later
            // in the returned Future.
            producer.send(record)
          } match {
            case Failure(e) => logger.error("write : failed to write to Kafka " + e.getMessage, e)
            case Success(recordMetadata) => recordMetadata
          }
        } finally {
          // close blocks until buffered records are sent, so the batch is flushed before the task
          // ends; it also runs when reading the partition throws.
          producer.close()
        }
      })
    })
  }

}
