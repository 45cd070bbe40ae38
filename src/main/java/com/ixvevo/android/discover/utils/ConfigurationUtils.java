package com.ixvevo.android.discover.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.security.auth.x500.X500Principal;

/*
 * Functions which are related to the Android configuration, and seem like they might be useful.
 */
public class ConfigurationUtils
{
	private static final X500Principal DEBUG_DN = new X500Principal("CN=Android Debug,O=Android,C=US");
	/**
	 * null means not yet computed. The first answer is kept for the life of the process.
	 */
	private static Boolean _isDevelopmentBuild = null;


	/*
	 * Determines whether the app is a development build, i.e. unsigned, signed with a known
	 * signature, or signed with the Android debug certificate. The result is cached.
	 */

	public static boolean isDevelopmentBuild(Context context)
	{
		if (_isDevelopmentBuild == null)
		{
			try
			{
				PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
				// A package reporting no signatures is treated as a development build.
				if ((packageInfo.signatures == null) || (packageInfo.signatures.length == 0))
				{
					_isDevelopmentBuild = true;
				}
				else
				{
					// Starts as release; any matching signature flips this to true and stops the
					// scan.
					_isDevelopmentBuild = false;

					for (Signature signature : packageInfo.signatures)
					{
						// A signature whose hashCode equals this fixed value counts as development
						// without parsing its certificate.
						if (signature.hashCode() == 348984625)
						{
							_isDevelopmentBuild = true;
							break;
						}

						try
						{
							// Each signature is parsed as an X.509 certificate, and its subject
							// must equal DEBUG_DN exactly.
							CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
							InputStream inputStream = new ByteArrayInputStream(signature.toByteArray());
							X509Certificate x509Certificate = (X509Certificate)certificateFactory.generateCertificate(inputStream);

							if (x509Certificate.getSubjectX500Principal().equals(DEBUG_DN))
							{
								_isDevelopmentBuild = true;
								break;
							}
						}
						catch (CertificateException exception)
						{
							// Take it to mean that we don't have a debug cert, and continue processing.
						}
					} // for

				} // else
				
			}
			catch (PackageManager.NameNotFoundException exception)
			{
				// Default to the "release" behavior in this situation.
				_isDevelopmentBuild = false;
			}
		} // if

		return _isDevelopmentBuild;
	}


}
