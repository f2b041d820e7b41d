/* Stand-in for the X5 engine's same-layer widget: the page element it renders natively. */
package com.tencent.smtt.export.external.embeddedwidget.interfaces;

public interface IEmbeddedWidget {
}
