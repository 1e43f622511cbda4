package com.garbevan.bean

/** A product as the agent server hands it out for sharing. */
data class ShareProductBean(val url: String, val title: String, val description: String,
                            val imageUrl: String?, val imageName: String?)
