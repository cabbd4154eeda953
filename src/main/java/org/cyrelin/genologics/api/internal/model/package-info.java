/**
 * The replies of the GLS INT API, bound to XML with JAXB. Elements are named after the fields.
 */
@XmlAccessorType(XmlAccessType.FIELD)
package org.cyrelin.genologics.api.internal.model;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
