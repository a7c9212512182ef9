/*
 * Lists five down payment states: pending, paid, failed, expired and cancelled.
 */
package com.cyrivel.norvenex.booking

enum class downPaymentStatus {
  PENDING,
  PAID,
  FAILED,
  EXPIRED,
  CANCELLED
}
