/*
 * Reads a company list whose entries have the same id and text as VoteCategory.
 */
package com.solsatro.pride.json;

public class ReportCompany extends VoteCategory {
}
