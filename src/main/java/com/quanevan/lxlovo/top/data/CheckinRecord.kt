/*
 * Holds a check-in record's date, streak length, and the exp and coins values.
 */
package com.quanevan.lxlovo.top.data

data class CheckinRecord(val date: String, val streak: Int, val exp: Int, val coins: Int)
