/*
 * Serializable source that opens an AVFReader or AVFWriter, each possibly throwing IOException.
 */
package com.elvivan.avf;

import java.io.IOException;
import java.io.Serializable;

/**
 * 数据源
 */
public interface AVFDatasource extends Serializable {

    AVFReader openReader() throws IOException;

    AVFWriter openWriter() throws IOException;
}
