package io.teldano.hqsdkcore.managers

import android.content.Context
import android.content.SharedPreferences
import io.teldano.hqsdkcore.models.HqmStatRequestItem

/**
 * class which keeps statistics counters in shared preferences
 */

class ConsistencyManager {


  companion object {
    /** Shared Prefs name with statistics counters  */
    private const val SP_HQM_STAT = "sp_hqm_stat"

    /**
     * Null until init; put then does nothing and replace returns null.
     */
    private var sp: SharedPreferences? = null

    internal val allMap: MutableMap<String, *>?
      get() = sp?.all

    fun init(context: Context) {
      sp = context.getSharedPreferences(SP_HQM_STAT, Context.MODE_PRIVATE)
    }

    /**
     * @param name  name of the stored counter
     * @param count amount added to the stored counter
     */
    internal fun put(name: String, count: Int) {
      // Adds to the stored value, starting from 0 when the counter is missing; commit writes
      // synchronously.
      sp?.let { s ->
        val oldValue = s.getInt(name, 0)
        // increase it and save it
        s.edit().putInt(name, oldValue + count).commit()
      }
    }

    /**
     * @param name  name of the stored counter
     * @param count new value of the stored counter
     */
    internal fun replace(name: String, count: Int): Boolean? {
      return sp?.edit()?.putInt(name, count)?.commit()
    }

    /**
     * One item per map entry, in the map's iteration order.
     */
    internal fun toHqmList(
      dataMap: Map<String, Int>
    ): List<HqmStatRequestItem> {
      val list = mutableListOf<HqmStatRequestItem>()
      dataMap.forEach { entry ->
        list.add(HqmStatRequestItem(entry.key, entry.value))
      }

      return list
    }

  }
}
