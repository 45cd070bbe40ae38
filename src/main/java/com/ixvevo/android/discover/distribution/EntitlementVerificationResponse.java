package com.ixvevo.android.discover.distribution;

import com.ixvevo.android.discover.model.vo.FolioDescriptor;

/**
 * The distribution server's answer to an entitled download: the folio as the server has it, and
 * the nonce that must be sent back once the download is complete.
 */
public class EntitlementVerificationResponse {

	public FolioDescriptor folioDescriptor = null;

	public String downloadCompleteNonce = null;
}
