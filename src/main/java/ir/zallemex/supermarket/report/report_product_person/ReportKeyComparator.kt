/*
 * Orders report items by relatedId, ascending, using compareValues, which places nulls before any
 * value.
 */
package ir.zallemex.supermarket.report.report_product_person

import java.util.Comparator

class ReportKeyComparator : Comparator<ActivityReport.ReportItem>{
  override
  fun compare(o1: ActivityReport.ReportItem, o2: ActivityReport.ReportItem): Int {
    return compareValues(o1.relatedId,o2.relatedId)
  }
}
