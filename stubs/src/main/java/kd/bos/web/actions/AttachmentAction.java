/*
 * Stand-in for the web platform's attachment action kd.bos.web.actions.AttachmentAction, which
 * WPSFileInfoFilter, WPSOnNotifyFilter and OnlyOfficeEditFilter load by name (called members
 * only). Each method answers JSON naming what it received and throws when the parameter fileId
 * is missing (see stubs.web.ActionAnswer).
 */
package kd.bos.web.actions;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import stubs.web.ActionAnswer;

public class AttachmentAction {

    public void fileInfoForWps(HttpServletRequest request, HttpServletResponse response) throws IOException {
        ActionAnswer.answer("fileInfoForWps", request, response);
    }

    public void onNotifyForWps(HttpServletRequest request, HttpServletResponse response) throws IOException {
        ActionAnswer.answer("onNotifyForWps", request, response);
    }

    public void onlyOfficeEditCallback(HttpServletRequest request, HttpServletResponse response) throws IOException {
        ActionAnswer.answer("onlyOfficeEditCallback", request, response);
    }
}
