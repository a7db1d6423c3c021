/*
 * Exception type carrying the fixed message similarity_yield_background, with no extra fields.
 */
package com.jalnetra.photo.data.similarity

class SimilarityYieldException : Exception("similarity_yield_background")
