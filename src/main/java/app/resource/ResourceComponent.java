/*
 * Exposes the resources dictionary of an XObject stream through ResourceProvider, pairing the
 * child node with the loader given at construction.
 */
package app.resource;

import app.pdf.graphics.PdfXObject;

import app.pdf.content.ResourceProvider;

import app.pdf.model.ComponentContext;
import app.pdf.model.ResourceNode;
import app.pdf.model.ResourceType;

import app.pdf.resources.ResourceLoader;
import app.pdf.resources.ResourceResult;

public class ResourceComponent extends PdfXObject implements ResourceProvider {

    public final ResourceLoader resources;

    public ResourceComponent(ComponentContext context, ResourceLoader resources) {
        super(context, ResourceType.XOBJECT);
        this.resources = resources;
    }

    /**
     * There are three outcomes: a present node gives a result bound to the loader, a key without
     * readable content gives an empty result, and an absent key gives null, which callers must
     * handle.
     */
    @Override
    public ResourceResult getResources() {
        ResourceNode resourceNode = getCosStream().getChild(ResourceType.RESOURCES);
        if (resourceNode != null) {
            return new ResourceResult(resourceNode, resources);
        }
        // 有资源键但取不到内容时，返回空的资源
        if (getCosStream().hasChild(ResourceType.RESOURCES)) {
            return new ResourceResult();
        }
        return null;
    }

}
