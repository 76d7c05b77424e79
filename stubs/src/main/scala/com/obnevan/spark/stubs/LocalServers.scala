// Stand-ins for the servers that the example job talks to, for local runs only: a real Kafka broker
// (embedded-kafka, with its ZooKeeper on 2181) on localhost:9092 and the in-memory MongoDB stand-in
// mongo-java-server on localhost:27017, the defaults of KafkaEnvConfig and MongoEnvConfig. Up until stopped.
package com.obnevan.spark.stubs

import de.bwaldvogel.mongo.MongoServer
import de.bwaldvogel.mongo.backend.memory.MemoryBackend
import io.github.embeddedkafka.{EmbeddedKafka, EmbeddedKafkaConfig}

object LocalServers {

  def main(args: Array[String]): Unit = {
    EmbeddedKafka.start()(EmbeddedKafkaConfig(kafkaPort = 9092, zooKeeperPort = 2181))
    new MongoServer(new MemoryBackend()).bind("localhost", 27017)
    println("Kafka on localhost:9092 and MongoDB on localhost:27017; Ctrl+C stops them.")
    Thread.currentThread().join()
  }
}
