/* Stand-in for the country picker library: told which country was picked. */
package com.countrypicker;

public interface CountryPickerListener {
    void onSelectCountry(String name, String code);
}
