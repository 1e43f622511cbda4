package com.garbevan.bean

/** The agent server's answer to a version check. */
data class VersionCheckBean(val result: Result) {
    data class Result(val ver: String, val downloadURL: String)
}
