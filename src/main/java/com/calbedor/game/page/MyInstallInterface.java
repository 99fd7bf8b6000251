/*
 * Callback contract that receives a package file path to install.
 */
package com.calbedor.game.page;

public interface MyInstallInterface {

	public void install(String filePath);
}
