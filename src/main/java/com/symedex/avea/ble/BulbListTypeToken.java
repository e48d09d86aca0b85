package com.symedex.avea.ble;

import java.util.List;

/**
 * Passed to the cache reader in loadBulbs as the type of the stored list.
 */
final class BulbListTypeToken extends com.b.a.c.a_2<List<AveaDevice>> {
}
