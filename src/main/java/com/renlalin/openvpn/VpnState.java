/*
 * Maps state names to a numeric level taken from STATE_TABLE and keeps every instance it creates
 * in the static STATES_BY_NAME map. forName returns the cached instance if there is one. Otherwise
 * it builds and caches one from the table, and for a name not in the table it returns UNKNOWN,
 * which has an empty name and level 0.
 */
package com.renlalin.openvpn;

import android.util.Log;

import java.util.HashMap;

import androidx.annotation.NonNull;

public class VpnState {
   public static final int STEP_INITIAL = 0;
   public static final int STEP_ONE = 1;
   public static final int STEP_TWO = 2;
   public static final int STEP_THREE = 3;
   public static final int STEP_FOUR = 4;
   public static HashMap<String, VpnState> STATES_BY_NAME;
   /**
    * Groups the states by level: CONNECTING, WAIT and AUTH share 1, the setup steps share 2,
    * CONNECTED is 3, RECONNECTING is 4, and EXITING and FINISHED are 0.
    */
   public static final Object[][] STATE_TABLE = new Object[][]{
      {"CONNECTING", 1}, 
      {"WAIT", 1}, 
      {"AUTH", 1}, 
      {"GET_CONFIG", 2}, 
      {"TCP_CONNECT", 2},
      {"ASSIGN_IP", 2}, 
      {"ADD_ROUTES", 2}, 
      {"CONNECTED", 3}, 
      {"RECONNECTING", 4}, 
      {"EXITING", 0}, 
      {"FINISHED", 0}
   };
   /**
    * Built during static initialization, so it is also cached under the empty-string key.
    */
   public static final VpnState UNKNOWN = new VpnState("", 0);
   public final String name;
   public final int level;

   public VpnState(String name, int step) {this.name = name; this.level = step;

      // The map has no initializer, so the first constructor call, which is UNKNOWN's, creates it.
      if (STATES_BY_NAME == null) {
         STATES_BY_NAME = new HashMap<>();
      }

      STATES_BY_NAME.put(name, this);
   }

   public static VpnState forName(String name) {
      // A table hit builds a new instance, which the constructor caches, so the next lookup of
      // that name is served from the map.
      if (!STATES_BY_NAME.containsKey(name)) {
         for (Object[] row : STATE_TABLE) {
            if (row[0].toString().equals(name)) {
               return new VpnState(row[0].toString(), ((Integer) row[1]) );
            }
         }

         Log.e("VPN State", "Unknown state " + name);
         return UNKNOWN;
      } else {
         return STATES_BY_NAME.get(name);
      }
   }

   public int getLevel() { return this.level; }

   @Override
   @NonNull
   public String toString() {
      return this.name;
   }
}
