/*
 * Maps a name-to-value table of integer parameters, with the parameter name as the primary key.
 */
package com.mellelor.biosmartserver.db.acs.entity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

@Entity
@Table(name = "PARAMI")
public class CommonParamI {
    @Column(name = "NAME")
    @Id
    String Name;
    @Column(name = "PARAMVALUE")
    int ParamValue;

    public String getName() {
        return Name;
    }

    public int getValue() {
        return ParamValue;
    }
}
