/*
 * Wraps another comparator and, only when it reports a tie, breaks the tie by the items' type
 * values, compared with compareValues, nulls first.
 */
package ir.zallemex.supermarket.report.report_product_person

import java.util.Comparator

class ReportSecondaryComparator(
  private val primary: Comparator<ActivityReport.ReportItem>
) : Comparator<ActivityReport.ReportItem> {
    override
    fun compare(o1: ActivityReport.ReportItem, o2: ActivityReport.ReportItem): Int {
      val c = primary.compare(o1, o2)
      if (c != 0) return c
      return compareValues(o1.type,o2.type)
    }
  }
