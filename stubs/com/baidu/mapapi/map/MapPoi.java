// Stand-in for the Baidu map SDK's MapPoi: a place clicked on the base map. The stand-in draws
// no base map, so none is ever clicked; our code only receives it.
package com.baidu.mapapi.map;

public class MapPoi {
}
