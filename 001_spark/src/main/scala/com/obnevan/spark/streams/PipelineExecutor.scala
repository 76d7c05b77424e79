/*
 * Applies a Pipeline to an input DStream. Each record is parsed, filtered and normalized through
 * wrappers that log and swallow exceptions. The resulting stream then passes through enrich,
 * process and cleanup in that order. A record that makes a stage throw is dropped rather than
 * failing the batch.
 */
package com.obnevan.spark.streams

import com.obnevan.spark.data.SideInput
import org.apache.spark.streaming.StreamingContext
import org.apache.spark.streaming.dstream.DStream
import org.slf4j.LoggerFactory

import scala.reflect.ClassTag

@SerialVersionUID(1L)
object PipelineExecutor extends Serializable {

  private val logger = LoggerFactory.getLogger(PipelineExecutor.getClass)

  def apply[S, T](context: StreamingContext,
                  streamCtx: Any,
                  stream: Pipeline[S, T],
                  sideInput: SideInput,
                  inStream: DStream[S])(implicit c: ClassTag[S], d: ClassTag[T]): Unit = {

    // One input may yield several outputs; a parse failure yields an empty array, so the record
    // disappears.
    val parsedRecords = inStream.flatMap(failSafeParse(stream.parse, _))

    // A filter that throws counts as a rejection; a normalize result of None, whether returned or
    // caused by a throw, is removed by the isDefined check before get unwraps it.
    val normalizedRecords = parsedRecords
      .filter(failSafeFilter(stream.filter, _))
      .map(failSafeNormalize(stream.normalize, _))
      .filter(_.isDefined)
      .map(_.get)

    val enrichedStream = stream.enrich(sideInput, normalizedRecords)
    val processedStream = stream.process(context, streamCtx, sideInput, enrichedStream)
    stream.cleanup(context, streamCtx, processedStream)
  }

  private def failSafeFilter[T](streamFunc: T => Boolean, record: T): Boolean = {
    try {
      logger.trace("failSafeFilter : record received {} ", record)
      streamFunc(record)
    } catch {
      case e: Exception =>
        logger.error(s"failSafeFilter : error in streamFunc for the input record : $record", e)
        false;
    }
  }

  private def failSafeNormalize[T, U](streamFunc: T => Option[U], record: T): Option[U] = {
    try {
      logger.trace("failSafeNormalize : record received {} ", record)
      streamFunc(record)
    } catch {
      case e: Exception =>
        logger.error(s"failSafeNormalize : error in streamFunc for the input record : $record", e)
        None
    }
  }

  /**
   * The ClassTag lets the catch branch build an empty Array[T] when the element type is generic.
   */
  private def failSafeParse[S, T](streamFunc: S => Array[T], record: S)(implicit tType: ClassTag[T]): Array[T] = {
    try {
      logger.trace("failSafeParse : record received {} ", record)
      streamFunc(record)
    } catch {
      case e: Exception => logger.error(s"failSafeParse : error in streamFunc for the input record : $record", e)
        tType.newArray(0)
    }
  }
}
