// Stand-in for the host's ImageMetaDataExtractor (not in the repo): reads the metadata of uploaded images
// (the plug-ins only name it for their logger).
package com.daldator.jcms;

public class ImageMetaDataExtractor {
}
