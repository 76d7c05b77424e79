/*
 * Declares a cache, refresh and unpersist contract; the companion object implements each as a
 * no-op.
 */
package com.obnevan.spark.data

trait SideInput {

  def cache(): Unit

  def refresh(): Unit

  def unpersist(): Unit
}

object SideInput extends SideInput {
  override def cache(): Unit = {}

  override def refresh(): Unit = {}

  override def unpersist(): Unit = {}
}
