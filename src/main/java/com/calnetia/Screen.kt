/*
 * Enumerates screens; those left out of the menu get a back button.
 */
package com.calnetia

enum class Screen(val menu: Boolean) {
    Home(menu=true),
    Settings(menu=true),
    Speedtest(menu=true),
    Reference(menu=true),
    Login(menu=false),
    Server(menu=false);

    fun hasBackButton() = !menu
}
