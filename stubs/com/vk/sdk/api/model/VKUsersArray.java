// Stand-in for the VK SDK, called members only: the model class a friends list is read into.
package com.vk.sdk.api.model;

public class VKUsersArray {
}
