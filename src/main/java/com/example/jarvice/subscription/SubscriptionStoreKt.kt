@file:JvmName("SubscriptionStoreKt")

package com.example.jarvice.subscription

import android.content.Context
import androidx.datastore.preferences.preferencesDataStore

/**
 * This top-level delegate keeps one DataStore for this file; opening a second one on the same name
 * fails.
 */
internal val Context.subscriptionDataStore by preferencesDataStore(name = "jarvice_subscription")
