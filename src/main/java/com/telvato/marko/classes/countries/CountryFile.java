/*
 * Builds a list of Countries from a parsed JSON message, accepting the "countries" key either as
 * an array of objects or as a single object.
 */
package com.telvato.marko.classes.countries;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class CountryFile
{
    private ArrayList<Countries> countries;

    /**
     * Leaves countries null, so getCountries returns null until setCountries is called.
     */
    public CountryFile()
    {
        
    }
    
    public CountryFile(JSONObject jsonMessage)
    {
        countries = new ArrayList<Countries>();
        
        JSONArray arrayCountries = jsonMessage.optJSONArray("countries");
        if ( arrayCountries != null )
        {
            for ( int i = 0, t = arrayCountries.length(); i < t; i++ )
            {
                JSONObject jsonCountry = arrayCountries.optJSONObject(i);
                // Array entries that are not objects are skipped, so the list can be shorter than
                // the array.
                if ( jsonCountry != null )
                {
                    countries.add(new Countries(jsonCountry));
                }
            }            
        }
        else
        {
            // When "countries" is not an array, a lone object becomes a one-element list; if the
            // key is absent, the list stays empty but non-null.
            JSONObject jsonCountry = jsonMessage.optJSONObject("countries");
            if ( jsonCountry != null )
            {
                countries.add(new Countries(jsonCountry));
            }
            
        }
    }

	public ArrayList<Countries> getCountries()
	{
		return countries;
	}

	public void setCountries(ArrayList<Countries> countries)
	{
		this.countries = countries;
	}
}
