/*
 * Three singleton objects form the sealed trait's closed set, so pattern matches can be
 * exhaustive.
 */
package org.mule.weave.v2.parser.ast.structure

object FromOrdinalLocalDateFormat extends LocalDateFormat

object FromWeekLocalDateFormat extends LocalDateFormat

object FromUnknownLocalDateFormat extends LocalDateFormat

sealed trait LocalDateFormat
