package com.telvato.marko.classes.countries;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class CountryFile
{
    private ArrayList<Countries> countries;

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
                JSONObject jsonAgent = arrayCountries.optJSONObject(i);
                if ( jsonAgent != null )
                {
                    countries.add(new Countries(jsonAgent));
                }
            }            
        }
        else
        {
            JSONObject jsonAgent = jsonMessage.optJSONObject("countries");
            if ( jsonAgent != null )
            {
                countries.add(new Countries(jsonAgent));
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
