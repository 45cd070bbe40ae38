/*
 * Value object for one entitlement that compares on all four fields, so it can serve as a set or
 * map key. hashCode and equals use the same fields, and a null field equals only null.
 */
package com.ixvevo.android.discover.entitlement;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

public class Entitlement {

	public String productId = null;

	public String type = null;

	public String subscriberId = null;

	public String subscriberType = null;

	@Override
	public String toString() {
		return MoreObjects.toStringHelper(this)
				.add("productId", productId)
				.add("type", type)
				.add("subscriberId", subscriberId)
				.add("subscriberType", subscriberType)
				.toString();
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(productId, type, subscriberId, subscriberType);
	}

	@Override
	public boolean equals(Object object) {
		// instanceof rejects null and also accepts subclasses of Entitlement.
		if (object instanceof Entitlement) {
			Entitlement that = (Entitlement) object;
			return Objects.equal(this.productId, that.productId)
					&& Objects.equal(this.type, that.type)
					&& Objects.equal(this.subscriberId, that.subscriberId)
					&& Objects.equal(this.subscriberType, that.subscriberType);
		}
		return false;
	}
}
