-- the tests' main.lua: records that it ran and what the Java side calls
mainRan = ...
ticks, fastTicks = 0, 0
function timerEvent() ticks = ticks + 1 end
function fastTimerEvent() fastTicks = fastTicks + 1 end
