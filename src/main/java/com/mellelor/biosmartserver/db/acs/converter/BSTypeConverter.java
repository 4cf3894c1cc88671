/*
 * Stores a BioDeviceType in a string column as its upper-cased constant name, and reads the text
 * back without regard to case.
 */
package com.mellelor.biosmartserver.db.acs.converter;

import com.mellelor.biosmartserver.protocol.BioDeviceType;

import javax.persistence.AttributeConverter;
import javax.persistence.Converter;

@Converter
public class BSTypeConverter implements AttributeConverter<BioDeviceType, String> {

    @Override
    public String convertToDatabaseColumn(BioDeviceType attribute) {
        // A null type is written as an empty string, and that reads back as null because it
        // matches no name.
        if (attribute == null) {
            return "";
        }
        return attribute.name().toUpperCase();
    }

    @Override
    public BioDeviceType convertToEntityAttribute(String dbData) {
        if (dbData.toUpperCase().equals(BioDeviceType.BS_FP.name())) {
            return BioDeviceType.BS_FP;
        }
        if (dbData.toUpperCase().equals(BioDeviceType.BS_PV.name())) {
            return BioDeviceType.BS_PV;
        }
        // Only BS_FP and BS_PV are recognised; any other text, such as "bs_xx" or "", becomes
        // null.
        return null;
    }
}
