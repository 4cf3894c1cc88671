/*
 * Maps a name-to-value table of string parameters, with the parameter name as the primary key.
 */
package com.mellelor.biosmartserver.db.acs.entity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

@Entity
@Table(name = "PARAMB")
public class CommonParamB {
    @Column(name = "NAME")
    @Id
    String Name;
    @Column(name = "PARAMVALUE")
    String ParamValue;

    public String getName() {
        return Name;
    }

    public String getValue() {
        return ParamValue;
    }
}
