/*
 * Gives Gson the full List of AveaDevice type for reading the cache.
 */
package com.symedex.avea.ble;

import java.util.List;

final class BulbListTypeToken extends com.google.gson.reflect.TypeToken<List<AveaDevice>> {
}
