/*
 * Registers a purchase receipt with the entitlement service, then records the folio's entitlement
 * type and saves the folio. Subscription receipts go through registerSubscriptionReceipt without
 * the folio id; every other type is registered against the folio's id.
 */
package com.ixvevo.android.discover.library.operation;

import com.ixvevo.android.discover.debug.log.DpsLog;
import com.ixvevo.android.discover.debug.log.DpsLogCategory;
import com.ixvevo.android.discover.entitlement.EntitlementService;
import com.ixvevo.android.discover.model.Folio;
import com.ixvevo.android.discover.model.vo.FolioDescriptor;
import com.ixvevo.android.discover.purchasing.Product;
import com.ixvevo.android.discover.purchasing.Receipt;

import java.sql.SQLException;

import javax.inject.Inject;

/**
 * {@link Operation} for registering {@link Receipt}s with the {@link EntitlementService} and recording the
 * resulting entitlement type on the {@link Folio}.
 *
 * @see EntitlementService#registerReceipt(String, Receipt)
 */
public class RegisterReceipt extends Operation<Void> {

    private Folio _folio;
    private Receipt _receipt;

    @Inject
    EntitlementService _entitlementService;

    protected RegisterReceipt(Folio folio, Receipt receipt) {
        super(true);
        this._folio = folio;
        this._receipt = receipt;
    }

    @Override
    public void postConstruct() {
        super.postConstruct();
        setOwner(_folio);
    }

    @Override
    protected void doWork() throws Throwable {
        // A failure from either registration call leaves doWork before the folio is updated or
        // saved.
        if (_receipt.type == Product.Type.SUBSCRIPTION) {
            _entitlementService.registerSubscriptionReceipt(_receipt);
        } else {
            _entitlementService.registerReceipt(_folio.getId(), _receipt);
        }
        FolioDescriptor descriptor = new FolioDescriptor();
        descriptor.id = _folio.getId();
        // Uses the same test as the branch above: SUBSCRIPTION gives "subscription" and every
        // other type gives "receipt".
        descriptor.entitlementType = _receipt.type == Product.Type.SUBSCRIPTION ? "subscription" :  "receipt";
        _folio.updateWith(_key, descriptor);



        // A database error while saving is logged and swallowed, so the operation still returns
        // normally once registration has succeeded.
        try {
            _folio.persist();
        } catch (SQLException e) {
            DpsLog.e(DpsLogCategory.DATABASE, e, "Error when trying to persist folio to database");
        }

    }

}
