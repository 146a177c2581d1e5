/*
 * Adds no behavior of its own; context and loader go straight to ResourceComponent, so resources
 * resolve exactly as they do there.
 */
package app.resource;

import app.pdf.model.ComponentContext;

import app.pdf.resources.ResourceLoader;

public class SimpleResourceComponent extends ResourceComponent {
    public SimpleResourceComponent(ComponentContext context, ResourceLoader resource) {
        super(context, resource);
    }
}
