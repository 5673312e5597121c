/*
 * Asks the offer server for a link for one Product and returns the outcome as a LinkRequest.
 * getLink builds a URL on the GET_LINK_LINK endpoint through AlvirixAdsHelper, using the widget id
 * from LoadParam. It adds the product id as link_id, fetches the XML synchronously and reads the
 * first response element. LinkRequest is an OfferRequest whose offer is the Product.
 */
package vn.alvirix.util.ads.utils.offline.requests;

import android.content.Context;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import vn.alvirix.util.LoadParam;
import vn.alvirix.util.ads.AdsRequest;
import vn.alvirix.util.ads.AlvirixAdsHelper;
import vn.alvirix.util.ads.utils.NetworkUtil;
import vn.alvirix.util.ads.utils.offline.Product;
import vn.alvirix.util.offers.OfferRequest;
import vn.alvirix.util.offers.data.xml.XMLParser;

public class GetLinkRequest {
    public static final String GET_LINK_LINK = "https://offers.example/index/chose-linkoffline";

    public static LinkRequest getLink(Context context, Product product) {
        AlvirixAdsHelper.StringLinkContainer linkContainer = new AlvirixAdsHelper.StringLinkContainer();
        AdsRequest adsRequest = new AdsRequest();
        LoadParam loadParam = new LoadParam(context);
        adsRequest.widgetId = loadParam.getAdWidgetId();
        // Fills linkContainer first, so that generateUrl later sees both its content and the
        // link_id added next.
        AlvirixAdsHelper.getLink(context, linkContainer, adsRequest, GET_LINK_LINK);
        linkContainer.addParams("link_id", product.getId());
        LinkRequest linkRequest = new LinkRequest(product);
        // A blocking network call, so callers must run it off the main thread, as GetLinkAsyncTask
        // does.
        String xml = NetworkUtil.getDataFromUrl(linkContainer.generateUrl());

        // A null document, from an empty or unparseable reply, is reported as a NETWORK error.
        Document doc = XMLParser.getDomElement(xml);
        if (doc != null) {
            NodeList nl = doc.getElementsByTagName("response");
            if (nl.getLength() == 0) {
                linkRequest.setError(OfferRequest.Errors.NETWORK);
            } else {
                Element e = (Element) nl.item(0);
                // Only the exact status value Success counts; any other value takes the
                // SERVER_REFUSE branch.
                linkRequest.setSuccess(XMLParser.getValue(e, "status").equals("Success"));
                if (linkRequest.isSuccess()) {
                    // url_cpa and session_code are read only on success and otherwise stay unset.
                    linkRequest.setLink(XMLParser.getValue(e, "url_cpa"));
                    linkRequest.setSessionCode(XMLParser.getValue(e, "session_code"));
                } else {
                    linkRequest.setError(OfferRequest.Errors.SERVER_REFUSE);
                }
            }
        } else {
            linkRequest.setError(OfferRequest.Errors.NETWORK);
        }
        return linkRequest;
    }

    public static class LinkRequest extends OfferRequest {

        public LinkRequest(Product offer) {
            super(offer);
        }

        /**
         * The cast relies on the offer having been stored as a Product through the constructor or
         * setProduct.
         */
        public Product getProduct() {
            return (Product) getOffer();
        }

        public void setProduct(Product offer) {
            setOffer(offer);
        }
    }
}
