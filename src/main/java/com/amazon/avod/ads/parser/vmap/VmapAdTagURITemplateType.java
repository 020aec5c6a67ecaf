package com.amazon.avod.ads.parser.vmap;

/**
 * The values of the {@code templateType} attribute of a VMAP {@code AdTagURI}: the format of the
 * document the URI returns.
 */
public enum VmapAdTagURITemplateType {
    vast1,
    vast2,
    vast3,
    vast4,
    proprietary
}
