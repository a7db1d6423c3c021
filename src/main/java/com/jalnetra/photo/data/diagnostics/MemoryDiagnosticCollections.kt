/*
 * Lets a component report named collection sizes for memory diagnostics.
 */
package com.jalnetra.photo.data.diagnostics

interface MemoryDiagnosticCollections { fun memoryCollectionSizes(): Map<String, Long> }
