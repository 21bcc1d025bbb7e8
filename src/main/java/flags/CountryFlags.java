package flags;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Properties;

/**
 * Singleton per l'accesso alle bandiere dei Paesi. <br>
 * Le bandiere sono immagini nel formato GIF memorizzate all'interno del
 * file Java JAR.
 *
 */
public class CountryFlags
{
	/**
	 * Istanza unica della classe.
	 */
	private static CountryFlags instance;

	/**
	 * Le bandiere di ogni Nazione <br>
	 * La chiave della tabella e' un valore di tipo String che identifica un
	 * Paese (e.g. "IT") <br>
	 * Il valore della tabella e' la relativa immagine.
	 */
	private Hashtable flagCache;
	/**
	 * La lista dei Paesi (coppie chiave-valore)
	 */
	private Properties countries;

	/**
	 * Costruttore di default.
	 */
	private CountryFlags()
	{
		this.flagCache = new Hashtable();
		this.countries = new Properties();

		// Carica i dati dei Paesi
		try
		{
			// If the resource is absent or reading fails, the country list stays empty and no
			// error is raised.
			InputStream ins = this.getClass().getResourceAsStream("/com/melmerel/flags/countries.properties");
			if (ins != null)
			{
				try
				{
					this.countries.load(ins);
				}
				finally
				{
					ins.close();
				}
			}
		}
		catch (IOException ex)
		{
		}
	}

	/**
	 * Restituisce l'istanza unica della classe.
	 */
	public static CountryFlags getInstance()
	{
		if (instance == null)
		{
			instance = new CountryFlags();
		}
		return instance;
	}

	/**
	 * Restituisce la bandiera del Paese il cui codice e' country.
	 */
	public Bitmap loadFlag(String country)
	{
		// Controlla il codice del Paese
		if (country == null || country.length() != 2)
		{
			return null;
		}
		
		// Upper-casing the key makes "it" and "IT" share one cache entry and one image file.
		Bitmap img = (Bitmap)this.flagCache.get(country.toUpperCase(Locale.ROOT));
		if (img == null)
		{
			InputStream ins = this.getClass().getResourceAsStream("/com/melmerel/flags/images/" + country.toUpperCase(Locale.ROOT) + ".gif");
			if (ins != null)
			{
				try
				{
					img = BitmapFactory.decodeStream(ins);
				}
				finally
				{
					try
					{
						ins.close();
					}
					catch (IOException e)
					{
					}
				}
			}
			// Hashtable rejects null values, so only decoded images are cached; a missing or
			// undecodable flag is looked up again on every call.
			if (img != null)
			{
				this.flagCache.put(country.toUpperCase(Locale.ROOT), img);
			}
		}
		return img;
	}
}
