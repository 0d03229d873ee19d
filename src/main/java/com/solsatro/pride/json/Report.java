/*
 * Same shape as Error: a report reply is read as a list of message texts.
 */
package com.solsatro.pride.json;

public class Report extends Error {
}
