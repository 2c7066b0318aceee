/*
 * Holds the running.env values dev and prod as constants.
 */
package app.elvodex.webservice.securityhelpers;

public class Environments
{
	public static final String DEV = "dev";
	public static final String PROD = "prod";

	private Environments()
	{
	}

}
