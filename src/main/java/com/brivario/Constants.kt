/*
 * Error codes held as strings "1" to "18" with no gaps or repeats, so a code matches only by exact
 * string equality and any other value matches none.
 */
package com.brivario

/**
 * Being const, each value is inlined at compile time wherever it is used.
 */
const val ERROR_LOGIN_ALREADY_EXIST = "1"
const val ERROR_ACCOUNT_IS_BLOCKED = "2"
const val ERROR_LOGIN_PASSWORD_INCORRECT = "3"
const val ERROR_REGISTRATION_DISABLE_TO_SEND_MESSAGE = "4"
const val ERROR_INCORRECT_INVITE_CODE = "5"
const val ERROR_SERVER = "6"
const val ERROR_NO_INVITE_CODE = "7"
const val ERROR_PASSWORD_INCORRECT = "8"
const val ERROR_EMPTY_LIMIT = "9"
const val ERROR_LOGIN_NOT_EXIST = "10"
const val ERROR_PAGE_NOT_ANCHOR = "11"
const val ERROR_ACCOUNT_IS_ACTIVATE = "12"
const val ERROR_ACCOUNT_IS_NOT_ACTIVATE = "13"
const val ERROR_PIN_IS_NOT_CORRECT = "14"
const val ERROR_LIMIT_IS_SETTLED = "15"
const val ERROR_OUTDATED_VERSION = "16"
const val ERROR_ENGINEERING_WORKS = "17"
const val ERROR_CONFIRM_PIN = "18"
