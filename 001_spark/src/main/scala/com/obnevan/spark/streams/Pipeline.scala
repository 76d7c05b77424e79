/*
 * Defines the per-record and per-stream stages of a pipeline. By default every record passes the
 * filter unchanged and each stream is returned as given, so an implementer overrides only the
 * stages it needs.
 */
package com.obnevan.spark.streams

import com.obnevan.spark.data.SideInput
import org.apache.spark.streaming.StreamingContext
import org.apache.spark.streaming.dstream.DStream

@SerialVersionUID(1L)
trait Pipeline[S, T] extends Serializable {

  def parse(record: S): Array[T]

  def filter(record: T): Boolean = {
    true
  }

  /**
   * Returning None drops the record from the stream.
   */
  def normalize(record: T): Option[T] = {
    Some(record)
  }

  def enrich(sideInput: SideInput, dStream: DStream[T]): DStream[T] = {
    dStream
  }

  def process(context: StreamingContext, streamCtx: Any, sideInput: SideInput, dStream: DStream[T]): DStream[T] = {
    dStream
  }

  def cleanup(context: StreamingContext, streamCtx: Any, dStream: DStream[T]): Unit = {}
}
