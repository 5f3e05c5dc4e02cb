package iaik.xml.crypto.alg.transform;

/**
 * The XSLT transform run by the JDK's own XSLT processor, which
 * {@link iaik.xml.crypto.XSecProvider#setJDKsXercesXalan()} selects; the
 * processor's secure processing feature keeps extension functions out.
 */
public class XSLTTransformServiceJDK extends XSLTTransformService {
}
