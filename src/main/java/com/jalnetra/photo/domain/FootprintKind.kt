/*
 * Plain enum of footprint kinds, declared in order DAY, MONTH, UNLOCK, HISTORY.
 */
package com.jalnetra.photo.domain

enum class FootprintKind { DAY, MONTH, UNLOCK, HISTORY }
