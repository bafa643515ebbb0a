package com.welsanex;

import android.widget.Toast;

import com.watabou.pixeldungeon.RemixedDungeon;

public class StartupCheck {
	// The toast appears only from the third launch on; the first two launches just set flags.
	public static void runStartupCheck(RemixedDungeon rpd) {
		// Mode 0 is MODE_PRIVATE, and every call here reads and writes the same "check"
		// preferences file.
		if(!rpd.getSharedPreferences("check", 0).getBoolean("checked_and", false)) {
			// commit() writes synchronously, so the flag is already stored when this method
			// returns.
			rpd.getSharedPreferences("check", 0).edit().putBoolean("checked_and", true).commit();
        }
        else if(!rpd.getSharedPreferences("check", 0).getBoolean("checked_ram", false)) {
			rpd.getSharedPreferences("check", 0).edit().putBoolean("checked_ram", true).commit();
        }
		else {
			Toast.makeText(rpd, "\u0421\u043aa\u0447\u0430\u043d\u043e \u0441 www.downloads.example.", Toast.LENGTH_LONG).show();
		}
	}
}
