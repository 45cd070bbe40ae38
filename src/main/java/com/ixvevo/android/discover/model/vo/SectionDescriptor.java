/*
 * Holds a section's name and the version reported by the server.
 */
package com.ixvevo.android.discover.model.vo;

import java.io.Serializable;

public class SectionDescriptor  implements Serializable {

    public String name = null;
    public Integer serverVersion = null;

}
